/*
 * Checks that parseAppLink takes the slug from a /subscribe/ link without its query or fragment,
 * and gives null for another path or an empty slug.
 */
package app.quavinix

import app.quavinix.subscription.SubscriptionLinkParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionLinkParserTest {
    @Test
    fun appLinkGivesTheSlugWithoutQueryOrFragment() {
        assertEquals("cafe-roma", SubscriptionLinkParser.parseAppLink("https://quavinix.app/subscribe/cafe-roma?utm=qr#top"))
        assertNull(SubscriptionLinkParser.parseAppLink("https://quavinix.app/places/cafe-roma"))
        assertNull(SubscriptionLinkParser.parseAppLink("https://quavinix.app/subscribe/"))
    }
}
