/*
 * A callable object that maps each Rule to its pkg string.
 */
package com.welrimex.app.ui

import com.welrimex.app.firewall.Rule

object RulePkgSelector : (Rule) -> String {
    override fun invoke(it: Rule) = it.pkg
}
