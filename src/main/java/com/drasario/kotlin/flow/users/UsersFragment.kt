package com.drasario.kotlin.flow.users

import androidx.fragment.app.Fragment

/**
 * The users list (menu item 1002). Only its place in the menu is here.
 */
class UsersFragment : Fragment()
