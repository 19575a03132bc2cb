/*
 * Runs a block on a new fragment transaction and then commits it, either normally or allowing
 * state loss.
 */
package com.mivovel.counter.selfservice.manager

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
    val fragmentTransaction = beginTransaction()
    fragmentTransaction.func()
    fragmentTransaction.commit()
}

inline fun FragmentManager.inTransactionStateLoss(func: FragmentTransaction.() -> Unit) {
    val fragmentTransaction = beginTransaction()
    fragmentTransaction.func()
    // Does not throw when called after the activity has saved its state, but the change may be
    // lost when the activity is restored.
    fragmentTransaction.commitAllowingStateLoss()
}
