/*
 * Same three-way fetch state as the theme list, holding online pets instead.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.OnlinePetRepository

sealed interface PetStoreState {
    object Loading : PetStoreState
    data class Ready(val pets: List<OnlinePetRepository.OnlinePet>) : PetStoreState
    data class Error(val message: String) : PetStoreState
}
