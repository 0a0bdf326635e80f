/*
 * Lazily creates one Aes67Repository and returns that same instance on every later call.
 */
package com.evroria.controller.di

import android.content.Context
import com.evroria.controller.domain.repository.Aes67Repository
import com.evroria.controller.domain.repository.Aes67RepositoryImpl

object AppContainer {
    @Volatile
    private var repository: Aes67Repository? = null

    fun provideRepository(context: Context): Aes67Repository =
        repository ?: synchronized(this) {
            // Rechecked under the lock so concurrent first calls create only one instance.
            repository ?: Aes67RepositoryImpl(context.applicationContext).also { repository = it }
        }
}
