/*
 * Stand-in for the units provider, a host program of the machine that these machines lack; not a
 * rebuild of it. It holds the machine's unit string, answers a query with one row of it, and on
 * update stores the new one and notifies the observers of the uri. MachineHosts registers it.
 */
package se.zalredex.cbu.unitsprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import se.zalredex.cbu.machinelibrary.units.UnitConstants

class UnitsProvider : ContentProvider() {
    @Volatile
    var unit: String = "metric"

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor = MatrixCursor(arrayOf(UnitConstants.COLUMN_UNIT)).apply { addRow(arrayOf(unit)) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        unit = values?.getAsString(UnitConstants.COLUMN_UNIT) ?: return 0
        context!!.contentResolver.notifyChange(uri, null)
        return 1
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null
}
