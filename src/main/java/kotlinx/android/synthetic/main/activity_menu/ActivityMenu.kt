package kotlinx.android.synthetic.main.activity_menu

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.drasario.wapa.R

// Views of layout activity_menu, as the retired Kotlin Android Extensions plugin gave them.
val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)
