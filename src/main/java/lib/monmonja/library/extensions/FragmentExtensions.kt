/*
 * Shows a fragment in R.id.frame_layout and uses its class simple name as both tag and back stack
 * name. In replace mode, a fragment already registered under that tag goes back into the container
 * instead of the instance passed in. Otherwise the back stack is popped back to the entry with
 * that name. A new fragment is added with a back stack entry only when nothing under the tag is
 * found.
 */
package lib.monmonja.library.extensions

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity

import lib.monmonja.library.R

fun goToFragment(fragmentManager: FragmentManager, fragment: Fragment, replace: Boolean = true) {
  val fragmentTag = fragment.javaClass.simpleName
  var addFragment = false

  if (replace) {
    //should replace fragment
    val replaceFragment = fragmentManager.findFragmentByTag(fragmentTag)

    if (replaceFragment != null)
      fragmentManager.beginTransaction()
          .replace(R.id.frame_layout, replaceFragment, fragmentTag)
          .commit()
    else
    //add to backstack
      addFragment = true
  } else {
    //pop stack and use the same fragment
    val fragmentPopped = fragmentManager.popBackStackImmediate(fragmentTag, 0)

    // With flags 0 the named entry itself stays; false means no entry has that name.
    if (!fragmentPopped && fragmentManager.findFragmentByTag(fragmentTag) == null)
      addFragment = true
  }


  if (addFragment)// add fragment to the backstack
    // Unlike commit, this does not throw once the activity state has been saved.
    fragmentManager.beginTransaction()
        .add(R.id.frame_layout, fragment, fragmentTag)
        .addToBackStack(fragment.javaClass.simpleName)
        .commitAllowingStateLoss()
}


/**
 * Uses the default replace = true.
 */
fun AppCompatActivity.goToFragment(fragment: Fragment) {
  goToFragment(supportFragmentManager, fragment)
}

fun FragmentActivity.goToFragment(fragment: Fragment) {
  goToFragment(supportFragmentManager, fragment)
}
