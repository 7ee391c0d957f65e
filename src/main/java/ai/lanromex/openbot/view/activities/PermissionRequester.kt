/*
 * Lets the SDK ask a host activity for storage access. The host receives a request code and a
 * listener, and answers with that same code and GRANTED or DENIED.
 */
package ai.lanromex.openbot.view.activities

/** Implemented by a host activity that asks the user for the storage permission on the SDK's behalf. */
interface PermissionRequester {
    enum class PermissionResult { GRANTED, DENIED }

    interface PermissionResultListener {
        fun onPermissionResponse(requestCode: Int, readExternalStoragePermission: PermissionResult)
    }

    fun requestReadExternalStoragePermission(requestCode: Int, listener: PermissionResultListener)
}
