/*
 * An empty activity with no layout of its own, which the splash opens.
 */
package com.lorbedex.smartphoneupgrader2017

import android.support.v7.app.AppCompatActivity

class MainActivity : AppCompatActivity()
