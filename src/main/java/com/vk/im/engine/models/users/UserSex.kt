package com.vk.im.engine.models.users

enum class UserSex { UNKNOWN, MALE, FEMALE }

/** The grammatical case a name is shown in. */
enum class UserNameCase { NOM, GEN }
