package com.landeza.app.data

/** An amount together with its ISO currency code. */
data class Money(val value: Double, val currency: String)
