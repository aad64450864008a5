// Stand-in for the protocol UI library's links: a link to a URL prints it, as this host has no browser.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text, action)

fun link(text: String, lifetime: Lifetime, url: String): BeLink = link(text, lifetime) { println(url) }
