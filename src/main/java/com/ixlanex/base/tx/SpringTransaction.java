/*
 * Deprecated jOOQ Transaction that only wraps the Spring TransactionStatus passed to its
 * constructor.
 */
package com.ixlanex.base.tx;

import org.jooq.Transaction;
import org.springframework.transaction.TransactionStatus;

@Deprecated
class SpringTransaction implements Transaction {
    final TransactionStatus tx;

    SpringTransaction(TransactionStatus tx) {
        this.tx = tx;
    }
}
