package com.obmevik.caloriesCounter

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obmevik.caloriesCounter.DBHelper.DataBaseHandler
import com.obmevik.caloriesCounter.model.TargetData

class SetTargetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.set_target)
        val context=this
        val startIntent = Intent(context, MainActivity::class.java)
        // getTarget() returns a default TargetData when the Target table has no row.
        val db = DataBaseHandler(context)
        //check if user have setup target
        if (db.getTarget().target==0) {
            //if target is 0, do nothing and wait for user input
            findViewById<Button>(R.id.btn_start).setOnClickListener {
                //set main screen if user have input his target
                val mainIntent = Intent(this@SetTargetActivity, MainActivity::class.java)
                // Blank input, or input that is no whole number in Int range, is rejected here;
                // surrounding spaces are trimmed before every parse.
                if (findViewById<EditText>(R.id.txt_targetStep).text.trim().toString().toIntOrNull() == null) {
                    Toast.makeText(applicationContext, "Please enter daily goal !", Toast.LENGTH_SHORT).show()
                } else if (findViewById<EditText>(R.id.txt_targetStep).text.trim().toString().toInt() == 0) {
                    Toast.makeText(applicationContext, "Your target must be greater than 0!", Toast.LENGTH_SHORT).show()

                } else {
                    // Only non-blank, non-zero input reaches here. Once saved, getTarget() finds a
                    // row and later launches take the else branch.
                    val targetSteps = findViewById<EditText>(R.id.txt_targetStep).text.trim().toString().toInt()

                    // save target steps allowed a day into database
                    val targetData = TargetData(targetSteps)
                    db.insertTarget(targetData)
                    startActivity(mainIntent)
                }
            }
        }
        else{
            //if target is more than 0 means that user has already set his daily steps allowed
            findViewById<Button>(R.id.btn_start).performClick()
            startActivity(startIntent)
        }


    }

}
