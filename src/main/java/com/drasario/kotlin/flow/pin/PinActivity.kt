/*
 * A one-screen PIN check. The entered text goes to PinDataStore.unlock; on success the screen
 * returns RESULT_OK to its caller and closes, otherwise a toast reports the wrong PIN and the
 * screen stays open.
 */
package com.drasario.kotlin.flow.pin

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.drasario.kotlin.data.datasource.PinDataStore
import com.drasario.wapa.R

/**
 * Asks for the app-lock PIN; the right one unlocks the app and closes this screen.
 */
class PinActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)
        findViewById<Button>(R.id.btnPinEnter).setOnClickListener {
            // The field is read at each tap, so an empty entry is checked too; only unlock's
            // result decides.
            if (PinDataStore.unlock(findViewById<EditText>(R.id.etPin).text.toString())) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
