package com.evroria.controller.ui.theme

import androidx.compose.ui.graphics.Color

// 深色主题（默认）
val DarkPrimary = Color(0xFF72C5FF)
val DarkSecondary = Color(0xFF9AA5B2)
val DarkTertiary = Color(0xFFFFFFFF)

// 浅色主题（备用）
val LightPrimary = Color(0xFF000000)
val LightSecondary = Color(0xFF707070)
val LightTertiary = Color(0xFF526A7D)

// 功能色
val online = Color(0xFF2196F3)
val offline = Color(0xFFA1A1A1)
val offlineDecor = Color(0xFF4A0F14)
/**
 * The top byte is alpha: 0xB9 is about 73% opaque and 0x7A about 48%, while muteFull stays fully
 * opaque.
 */
val muteNormal = Color(0xB9DE2626)
val muteAlert  = Color(0x7AFF0707)
val muteFull = Color(0xFFED0A0A)
