@file:JvmName("PrivirelContentKt")

package com.welvofen.privirel.analytics.data

import android.os.Bundle

/**
 * Null-safe: a null content adds no keys, and each null field skips only its own key. For example,
 * content with only id "42" adds just privirel_content_id = "42".
 */
fun Bundle.put(content: PrivirelContent?) {
    content?.type?.also {
        putString("privirel_content_type", it)
    }

    content?.name?.also {
        putString("privirel_content_name", it)
    }

    content?.id?.also {
        putString("privirel_content_id", it)
    }

    content?.subType?.also {
        putString("privirel_content_subtype", it)
    }

    content?.state?.also {
        putString("privirel_content_state", it)
    }

    content?.source?.also {
        putString("privirel_content_source", it)
    }

    content?.externalId?.also {
        putString("privirel_content_external_id", it)
    }
}
