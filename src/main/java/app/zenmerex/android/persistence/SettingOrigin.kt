/*
 * Enumerates the two origins a setting can have: Local or Server.
 */
package app.zenmerex.android.persistence

enum class SettingOrigin {
    Local,
    Server,
}
