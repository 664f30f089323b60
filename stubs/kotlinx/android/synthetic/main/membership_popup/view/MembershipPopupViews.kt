// Stand-in for the view accessors the Kotlin Android Extensions plugin made for layout membership_popup (the plugin is refused by current Kotlin).
package kotlinx.android.synthetic.main.membership_popup.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalletra.R

val View.header_icon: ImageView get() = findViewById(R.id.header_icon)
val View.title: TextView get() = findViewById(R.id.title)
val View.status: TextView get() = findViewById(R.id.status)
val View.custom_content: LinearLayout get() = findViewById(R.id.custom_content)
val View.textView2: TextView get() = findViewById(R.id.textView2)
val View.positive_btn: Button get() = findViewById(R.id.positive_btn)
val View.cancel_btn: Button get() = findViewById(R.id.cancel_btn)
