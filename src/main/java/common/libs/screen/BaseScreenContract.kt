package common.libs.screen

/** What every screen's presenter is. */
interface BaseScreenContract
