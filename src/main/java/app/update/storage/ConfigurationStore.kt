/*
 * Saves reader configuration rows to the configuration table and reads one back for a tag, user
 * and API level. A stored row is returned only when its saved user info hash equals the one given,
 * so a changed hash makes the lookup miss without deleting the row. An IOException while
 * rebuilding the entry also yields null instead of reaching the caller.
 */
package app.update.storage

import android.content.ContentValues
import app.cardreader.configurator.ReaderConfigurator
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.logging.Logger2
import java.io.IOException

internal class ConfigurationStore(private val database: Database) : ConfigStore {

    override fun putConfiguration(
        tag: String,
        userId: String,
        userInfoHash: String,
        planetApiLevel: Int,
        info: ConfigEntry
    ) {
        // Column names here must match those listed by ConfigColumns.getColumns(), whose order
        // getConfiguration relies on.
        ContentValues().also {
            it.put("tag", tag)
            it.put("user_id", userId)
            it.put("user_info_hash", userInfoHash)
            it.put("planet_api_level", planetApiLevel)
            it.put("update_time", info.updateTime)
            it.put("software_version", info.softwareVersion)
            it.put("firmware_version", info.firmwareVersion)
            it.put("pin_by_pass", info.pinBypass.value)
            it.put("software_update", info.softwareUpdate.value)
            it.put("commands", info.commands)
        }.also {
            // Plain insert; nothing here updates an existing row.
            database.insert("configuration", it)
        }
    }

    override fun getConfiguration(
        tag: String,
        userId: String,
        userInfoHash: String,
        planetApiLevel: Int
    ): ConfigEntry? {
        // user_info_hash is left out of the filter and compared below, so that a mismatch can be
        // logged.
        return database.query(
            "configuration",
            ConfigColumns.getColumns(),
            "tag=? AND user_id=? AND planet_api_level=?",
            arrayOf(tag, userId, planetApiLevel.toString()), null, null, null
        )?.use {
            // Only the first matching row is read, and a query with no rows gives null.
            if (it.moveToFirst()) try {
                // Indexes follow the order of ConfigColumns.getColumns(): 0 update time, 1
                // software update, 2 PIN bypass, 3 commands blob, 4 software version, 5 firmware
                // version, 6 user info hash.
                val savedUserInfoHash = it.getString(6)
                if (savedUserInfoHash == userInfoHash) {
                    ConfigEntry.fromBytes(
                        updateTime = it.getLong(0),
                        softwareVersion = it.getString(4),
                        firmwareVersion = it.getString(5),
                        pinBypass = PinBypassSupport.fromValue(it.getInt(2)),
                        update = SoftwareUpdateState.fromValue(it.getInt(1)),
                        payload = it.getBlob(3)
                    )
                } else {
                    Logger2.ReaderConfigurator.d("User info hash changed. $savedUserInfoHash != $userInfoHash")
                    null
                }
            } catch (e: IOException) {
                // Treated as a miss, so the caller sees null rather than the exception.
                Logger2.ReaderConfigurator.d("Can't restore previous configuration for $tag", e)
                null
            } else {
                null
            }
        }
    }

}
