/*
 * Labels a card as [id/perspective/kind], followed by the first 160 characters of its body.
 */
package com.quadabex.study.memory


private object CardLabel : Function1<MemoryCard, CharSequence> {
    override fun invoke(x: MemoryCard): CharSequence = "[${x.id}/${x.perspective}/${x.kind}] ${x.body.take(160)}"
}
