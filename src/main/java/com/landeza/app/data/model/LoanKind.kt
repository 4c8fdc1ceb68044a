package com.landeza.app.data.model

/** The names are matched as route arguments ("LENT" / "BORROWED"). */
enum class LoanKind { LENT, BORROWED }
