package com.drasario.kotlin.flow.upgrade

import androidx.fragment.app.Fragment

/**
 * The premium offer (menu item 1006). Only its place in the menu is here.
 */
class UpgradeFragment : Fragment()
