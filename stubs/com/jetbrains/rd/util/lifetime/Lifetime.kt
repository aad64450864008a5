// Stand-in for the protocol library's lifetime: nothing here ends, so it only names how long a subscription lives.
package com.jetbrains.rd.util.lifetime

class Lifetime
