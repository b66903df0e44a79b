package com.welrimex.app.join

import com.journeyapps.barcodescanner.CaptureActivity

/** The scanner used for join-by-code. */
class PortraitCaptureActivity : CaptureActivity()
