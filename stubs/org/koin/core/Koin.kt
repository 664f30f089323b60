// Stand-in for Koin 1.0 (no registry serves it): a small working container, called members only.
package org.koin.core

class Koin(val koinContext: KoinContext)
