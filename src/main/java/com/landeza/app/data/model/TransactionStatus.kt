package com.landeza.app.data.model

/** PLANNED transactions are scheduled and not yet applied to the wallet balance. */
enum class TransactionStatus { RECORDED, PLANNED }
