package com.zalletra.common.activities

import com.carlosefonseca.common.CFActivity

/** The code scanner screen; only its name is used in this build (as DeeplinkHandler's log tag). */
class ScannerViewActivity : CFActivity()
