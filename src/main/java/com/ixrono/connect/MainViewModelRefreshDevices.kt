/*
 * Replaces all stored devices with the list; an empty list clears them.
 */
package com.ixrono.connect

internal suspend fun MainViewModel.refreshDevicesSave(list: List<Device>) {
    dao.clearDevices()
    if (list.isNotEmpty()) dao.saveDevices(list)
}
