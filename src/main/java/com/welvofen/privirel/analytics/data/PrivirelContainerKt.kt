/*
 * Copies a container's non-null fields into a Bundle under privirel_container_* keys, and a null
 * container adds nothing.
 */
@file:JvmName("PrivirelContainerKt")

package com.welvofen.privirel.analytics.data

import android.os.Bundle

fun Bundle.put(container: PrivirelContainer?) {
    container?.type?.also {
        putString("privirel_container_type", it)
    }

    container?.name?.also {
        putString("privirel_container_name", it)
    }

    container?.id?.also {
        putString("privirel_container_id", it)
    }
}
