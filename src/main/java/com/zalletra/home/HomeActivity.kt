package com.zalletra.home

import android.os.Bundle
import com.carlosefonseca.common.CFActivity
import com.zalletra.app.EntityConfig

/** The home screen, titled with the loaded entity's name. */
class HomeActivity : CFActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (EntityConfig.status.blockingFirst() as? EntityConfig.Status.Loaded)?.let { title = it.entity.name }
    }
}
