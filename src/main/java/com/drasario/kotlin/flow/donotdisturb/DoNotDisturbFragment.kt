package com.drasario.kotlin.flow.donotdisturb

import androidx.fragment.app.Fragment

/**
 * Do-not-disturb (menu item 1004). Only its place in the menu is here.
 */
class DoNotDisturbFragment : Fragment()
