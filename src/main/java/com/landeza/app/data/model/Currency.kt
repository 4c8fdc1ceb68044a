package com.landeza.app.data.model

/** ISO 4217 codes of the Currencies catalogue; the names are the wire codes. */
enum class Currency { COP, USD, EUR, MXN, ARS, CLP, PEN, BRL, GBP, CAD, CHF, JPY, CNY, BOB, CRC, DOP, GTQ, PAB, PYG, UYU, VES }
