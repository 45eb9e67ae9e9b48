package com.vk.catalog2.core.api.dto

/** A catalog filter. */
class CatalogFilterData
