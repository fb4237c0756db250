package com.fenbevan.partner.ui.theme

// The same colours under the capitalised names some screens import.
val FenbevanBackground = fenbevanBackground
val FenbevanSurface = fenbevanSurface
val FenbevanSurfaceLight = fenbevanSurfaceLight
val FenbevanGreen = fenbevanGreen
val FenbevanGreenLight = fenbevanGreenLight
val FenbevanTextSecondary = fenbevanTextSecondary
