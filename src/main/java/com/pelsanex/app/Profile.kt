package com.pelsanex.app

/**
 * photoPath is nullable, so readers must handle a profile with no photo path.
 */
data class Profile(val name: String, val photoPath: String?)
