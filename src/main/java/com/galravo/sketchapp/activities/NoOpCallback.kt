/*
 * A shared callback that does nothing, for slots needing a () -> Unit.
 */
package com.galravo.sketchapp.activities

object NoOpCallback : () -> Unit {
    override fun invoke() {}
}
