package com.quadabex.study.ai
