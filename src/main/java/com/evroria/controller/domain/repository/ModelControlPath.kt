/*
 * Selects the control route for a model. DISCOVER_ONLY means no control.
 */
package com.evroria.controller.domain.repository

enum class ModelControlPath {
    GENERIC_8999,
    VSND_PHY_9995,
    DISCOVER_ONLY,
}
