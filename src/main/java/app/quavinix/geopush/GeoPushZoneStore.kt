package app.quavinix.geopush

// Slug, frequency and status are stored trimmed and lowercased.
internal fun GeoPushZone.toEntity(): GeoPushZoneEntity = GeoPushZoneEntity(
    zoneId = zoneId,
    campaignId = campaignId,
    businessSlug = businessSlug.trim().lowercase(),
    businessName = businessName,
    lat = lat,
    lon = lon,
    radiusM = radiusM,
    contentHash = contentHash,
    frequency = frequency.trim().lowercase(),
    title = title,
    body = body,
    primaryButtonUrl = primaryButtonUrl,
    status = status.trim().lowercase(),
    updatedAt = updatedAt
)

/**
 * Values come back as stored, so slug, frequency and status may differ in case and whitespace from
 * the zone originally saved.
 */
internal fun GeoPushZoneEntity.toZone(): GeoPushZone = GeoPushZone(
    zoneId = zoneId,
    campaignId = campaignId,
    businessSlug = businessSlug,
    businessName = businessName,
    lat = lat,
    lon = lon,
    radiusM = radiusM,
    contentHash = contentHash,
    frequency = frequency,
    title = title,
    body = body,
    primaryButtonUrl = primaryButtonUrl,
    status = status,
    updatedAt = updatedAt
)
