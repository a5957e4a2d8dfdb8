package com.drasario.kotlin.flow.locktheapp

import androidx.fragment.app.Fragment

/**
 * Setting the app's PIN (menu item 1003). Only its place in the menu is here.
 */
class LockTheAppFragment : Fragment()
