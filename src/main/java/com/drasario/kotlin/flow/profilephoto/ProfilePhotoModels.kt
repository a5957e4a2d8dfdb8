/*
 * The profile photo value type, an id with its image url; as a data class, two photos with equal
 * fields compare equal.
 */
package com.drasario.kotlin.flow.profilephoto

class ProfilePhotoModels {
    data class Photo(val id: String, val url: String)
}
