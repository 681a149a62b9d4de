/*
 * Common base for the app's activities; it adds nothing to AppCompatActivity.
 */
package co.cytero.core

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
