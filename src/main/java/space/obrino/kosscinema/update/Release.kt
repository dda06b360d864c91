package space.obrino.kosscinema.update

/**
 * Metadata of an available release.
 *
 * @property versionCode numeric version code of the release.
 * @property versionName human-readable version name.
 * @property changelog release notes shown to the user.
 * @property apkUrl URL of the release APK.
 * @property minSupported oldest `versionCode` still supported.
 * @property mandatory whether the update is required.
 */
data class Release(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val apkUrl: String,
    val minSupported: Int,
    val mandatory: Boolean,
)
