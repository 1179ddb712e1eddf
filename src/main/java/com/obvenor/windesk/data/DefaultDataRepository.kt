/*
 * Implements DataRepository with a cold flow that emits one fixed list to each collector.
 */
package com.obvenor.windesk.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DefaultDataRepository : DataRepository {
    override fun getData(): Flow<List<String>> = flow {
        emit(listOf("Android"))
    }
}
