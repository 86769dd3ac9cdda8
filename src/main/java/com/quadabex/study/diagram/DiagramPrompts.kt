/*
 * Holds two fixed Chinese prompt texts for a language model. The first asks it to decide for each
 * question whether a diagram is required, and to emit diagrams only in seven whitelisted JSON
 * kinds. The second asks it to audit a finished question, answer, explanation and its diagrams,
 * then reply with an approval verdict. Both are plain immutable strings built once by
 * concatenation, so they share no state and need no call order. The field names and limits inside
 * them form the reply format the model is told to produce.
 */
package com.quadabex.study.diagram

/**
 * A singleton with no behaviour. Its two properties are read-only and are initialised when the
 * object is first accessed.
 */
object DiagramPrompts {
    /**
     * Asks for need_diagram and diagram_reason on every question. The diagrams array must be empty
     * when no figure is needed and may hold at most six otherwise, each tagged version 1 with a
     * kind and alt text. Lines indented by two spaces inside the text belong to the numbered kind
     * above them. Example for a scene symbol: a resistor at x=300, y=200 with size=100 has
     * unrotated terminals at (250,200) and (350,200) and spans 250..350 by 150..250, which clears
     * the 3-unit edge margin on the 600x400 canvas. Renaming a key here changes what the model is
     * asked to return.
     */
    val GENERATE = "每题先判断图是否构成题设的必要条件，返回 need_diagram:boolean 和 diagram_reason。\n" +
        "需要图时必须同时给 diagrams 数组，最多6张；不需要时为空数组。严禁用“如图”而缺图。\n" +
        "图和题干共用同一符号、坐标、单位；图中不能泄露待求答案。图均为示意图，除非明示按比例。\n" +
        "每图 {\"version\":1,\"kind\":\"...\",\"alt\":\"可读的完整图意描述\",...}。\n" +
        "仅允许下列协议，不允许 SVG/HTML/JS/URL 或任意可执行代码：\n" +
        "1 scene: 坐标系600x400，左上原点，entities数组，type为line/arrow/circle/ellipse/rect/polygon/polyline/text/symbol。\n" +
        "  line/arrow:{x,y,x2,y2,dashed?:true}; circle:{x,y,r}; ellipse:{x,y,rx,ry};\n" +
        "  rect:{x,y,w,h}; polygon/polyline:{points:[[x,y],...]}; text:{x,y,text}。\n" +
        "  可用color为black/red/blue/green/gray，fill为none或相同颜色。文字尽量<=12字且与线错开。\n" +
        "  用于平面几何、向量、物理受力/电路/光路/实验装置、细胞和生物结构的有标注示意。\n" +
        "  symbol:{symbol:\"resistor\",x:300,y:200,size:100,rotation:0}，x/y是中心，size为正方形边长。\n" +
        "  rotation只能0/90/180/270，按画布顺时针旋转；整个方形距画布边缘>=3。\n" +
        "  现有符号：resistor/capacitor/inductor/battery/source_dc/source_ac/diode/led/\n" +
        "  switch_open/switch_closed/lamp/ammeter/voltmeter/ground；\n" +
        "  convex_lens/concave_lens/plane_mirror/spring/pulley/block；\n" +
        "  cell_animal/cell_plant/mitochondrion/chloroplast/neuron/bilayer。\n" +
        "  size为40..360，六种生物符号至少160。标签必须另外用text/引线写明，不改动符号内部。\n" +
        "  电学双端元件及spring的未旋转接线端点为(x-size/2,y)、(x+size/2,y)；\n" +
        "  ground仅左端接线，右边没有端子。旋转后同步变换端点，用line/polyline连接，\n" +
        "  导线不能穿过元件主体；连通点另用小circle标记，交叉未接通应在题干说明。\n" +
        "  battery左长线为正极，source_dc左+右-；diode/led右侧竖线为阴极，LED箭头向外；\n" +
        "  plane_mirror反射面朝左、右侧斜线为背面；透镜不自动生成焦点/光线，需题设明确位置。\n" +
        "  pulley只画固定轴滑轮，绳/支架/负载另画，不能暗示绳已连接。\n" +
        "  生物图必须在alt注明“结构示意，不按比例，细胞器数量不代表真实数量”。\n" +
        "  cell_animal含膜/核及少量细胞器，不含细胞壁/叶绿体；cell_plant示意壁/膜/核/大液泡/叶绿体。\n" +
        "  mitochondrion示意外膜/折叠内膜；chloroplast示意双膜/基粒/基质片层；\n" +
        "  neuron左胞体与树突、右髓鞘轴突和末梢；bilayer仅磷脂双层，无蛋白质模板。\n" +
        "  不得据固定模板推断细胞器数量、阶段、传导速度或微观真实比例。\n" +
        "  需精确细胞器数量/膜蛋白/突触细节时用明确scene图元或flowchart，不能把通用模板冒充专图。\n" +
        "2 oblique: vertices:[{x,y,z,label}],edges:[{a:顶点下标,b:顶点下标,hidden:boolean}]。\n" +
        "  数学坐标，x水平,y45度且缩短为1/2,z竖直；勿直接给透视屏幕坐标；隐藏边必须hidden=true。\n" +
        "3 plot: xMin,xMax,yMin,yMax,functions:[{expression:\"sin(x)+x^2\",label:\"f(x)\"}]。\n" +
        "  坐标自动带刻度，各曲线有对应颜色图例；每图1..8条，每条label<=24字且单行。\n" +
        "  默认mode:\"function\"，仅x为变量，显式乘号；可给from/to表示这一段的x范围，须在xMin..xMax内。\n" +
        "  分段函数用不同条目明确各段；points:[{x:0,y:1,open:true,label:\"A\"}]可标记开闭端点，\n" +
        "  open为布尔值，省略为实心；点最多32个，坐标在图范围内，点label<=16字且勿互相遮挡。\n" +
        "  参数曲线条目为{mode:\"parametric\",xExpression:\"2*cos(t)\",yExpression:\"2*sin(t)\",tMin:0,tMax:6.283185307179586,label:\"C\"}；\n" +
        "  极坐标条目为{mode:\"polar\",expression:\"2*cos(3*t)\",tMin:0,tMax:6.283185307179586,label:\"r=2cos(3t)\"}。\n" +
        "  参数变量只能t且角度为弧度；极坐标按x=r*cos(t),y=r*sin(t)绘制，不允许隐式方程。\n" +
        "  可给xLabel/yLabel（<=12字单行）、grid:true和equalScale:true。\n" +
        "  圆/椭圆/轨迹等要求保持实际形状时必须equalScale:true，且两坐标跨度比不能使图过窄。\n" +
        "  支持sin/cos/tan/asin/acos/atan/sinh/cosh/tanh/abs/sqrt/log/log10/exp；\n" +
        "  渲染会有界采样并对未解析断点断开，不能以采样代替数学证明；极高频/狭窄细节改用局部图。\n" +
        "  不得跨渐近线连线；定义域和端点开闭由题设明确，不能用连续采样暗示端点属于定义域。\n" +
        "4 table: rows:[[\"表头1\",\"表头2\"],[\"数据1\",\"数据2\"]]。\n" +
        "5 flowchart: direction:\"LR\"或\"TB\",nodes:[{id:\"A\",label:\"文字\"}],edges:[{from:\"A\",to:\"B\",label:\"条件\"}]。\n" +
        "  用于工业流程、光合作用/呼吸作用、神经传导和多阶段机制；化学条件、能量和物质方向必须明确。\n" +
        "  反馈与循环用真实回边或自循环表达，不重复创建同一实体来掩盖循环；边标签精简为条件或物质。\n" +
        "  过密机制拆成多张相互对应的图，节点文字尽量简洁，完整说明放题干；不要为布局改变真实因果。\n" +
        "6 smiles: smiles:\"CCO\",skeletal:true或false。使用已安装的OpenChemLib离线解析和确定性布局，\n" +
        "  最多400字符/80原子/120键，表达单个分子或离子/盐；不支持反应SMILES、SMARTS、\n" +
        "  通配/伪原子、原子映射、自由基、金属配位键及CXSMILES。价态和图形超界会被拒绝。\n" +
        "  芳香结构自动生成Kekule键；已指定手性用@/@@，双键构型用/和\\\\明确表达。\n" +
        "  skeletal=true为键线式；false显示所有原子及隐含氢；结构简式/反应式也可用下方formula。\n" +
        "  未指定的构型不得暗示确定手性；题干必须明确需要的立体条件，渲染成功不代表化学题正确。\n" +
        "7 chemistry: 公式或显式原子键图，此kind不解析SMILES。两种mode：\n" +
        "  formula: runs:[{text:\"H\",script:\"normal\"},{text:\"2\",script:\"sub\"},{text:\"O\",script:\"normal\"}]，\n" +
        "  script仅normal/sub/sup，顺序排版，可表示分子式/结构简式/反应式及电荷；长反应拆图。\n" +
        "  structure: skeletal:boolean,atoms:[{id:\"A\",element:\"C\",x:140,y:200,hydrogens:3,charge:0,isotope:0}],\n" +
        "  bonds:[{from:\"A\",to:\"B\",order:1,style:\"plain\"}]；元素必须真实元素符号，坐标x=36..564,y=45..355，\n" +
        "  不同原子距>=22，必须为标签留足空间，不能重复ID/自键/重复键；单双三键用order=1/2/3。\n" +
        "  style可plain/wedge/hashed/aromatic/crossed；crossed必须order=2，表示构型未指定的交叉双键；\n" +
        "  其余非plain时order必须为1；楔形及虚楔由from细端指向to宽端，\n" +
        "  aromatic显示实线+虚线，不能把每条芳香边当成两个独立键。\n" +
        "  skeletal仅省略已连键中性无同位素C的标签及其隐含H，杂原子/电荷仍显示，端点仍代表碳；\n" +
        "  expanded用skeletal=false，hydrogens为该原子实际连接的氢数，不是价态或任意标号。\n" +
        "  所有化学连接/价态/芳香性/立体方向都必须由题设明确给出并经审核；渲染器不会纠正化学。\n" +
        "  复杂分子不能可靠给出坐标时改出等价题，绝不凭空画结构；不允许用scene绕过原子键协议。\n" +
        "复杂解剖无准确模板时不得凭空声称正确；\n" +
        "可改用带明确实体和箭头的机制示意，或返回无法可靠出图的原因，并改出可渲染的等价题。"

    /**
     * Asks for a review of whether the conditions are sufficient, whether the answer is unique,
     * whether units are correct, and whether the diagrams follow every rule that GENERATE sets. It
     * demands JSON only, with a boolean approved and a list of issue strings. The eight spaces at
     * the start of each continued piece sit inside the quotes, so they become part of the prompt
     * text rather than source indentation.
     */
    val AUDIT = "检查题干、答案、解析和全部diagrams：条件是否充分、答案是否唯一、计算与量纲是否正确，\n" +
        "        图中文字/实体数量/箭头方向/化学价态/物质和能量流向/隐藏线/坐标是否与题干一致，\n" +
        "        检查symbol旋转后端点和导线是否连通、二极管极性、电源正负、透镜与光线关系，\n" +
        "        检查plot定义域、开闭端点、参数弧度和equalScale是否符合题设；图例须能区分曲线，\n" +
        "        不能把采样图误当解析证明，不能跨不连续点暗示连续，\n" +
        "        不将示意细胞器数量当作真实条件，不能用模板代替题设要求的专门结构或未给出的事实，\n" +
        "        是否泄露答案或缺少题设图。只返回JSON {\"approved\":boolean,\"issues\":[\"具体问题\"]}。"
}
