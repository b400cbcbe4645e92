/*
 * Plain JUnit tests of MpesaParser: which sender names count as M-PESA, the fields read from a
 * received-payment message, and the ids given to messages that are not payments.
 */
package com.ixrono.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MpesaParserTest {
    @Test fun sendersAreMpesaOnly() {
        // Case, spaces, hyphens and a trailing word after a separator are allowed. Characters
        // joined directly onto MPESA, other senders and the empty string are not.
        listOf("MPESA", "M-PESA", "m pesa", "Mpesa Business", "MPESA-TILL", "mpesa paybill").forEach {
            assertTrue(it, MpesaParser.isMpesaSender(it))
        }
        listOf("MPESA2", "MPESAX", "SAFARICOM", "+254712345678", "").forEach {
            assertFalse(it, MpesaParser.isMpesaSender(it))
        }
    }

    @Test fun readsReceivedPayment() {
        // The input has a lowercase code, a line break mid-text and a thousands comma. Ksh1,250.50
        // becomes 125050 cents, and the code is uppercased.
        val body = "qab1cd2ef3 Confirmed. You have\nreceived Ksh1,250.50 from JOHN DOE 0712345678 " +
            "Account Number ACC-42 New Account balance is Ksh9,000.00."
        val parsed = MpesaParser.parse("MPESA", body, 1_000L)
        assertTrue(parsed.isPayment)
        assertEquals(125050L, parsed.amountCents)
        assertEquals("QAB1CD2EF3", parsed.transactionCode)
        assertEquals("MPESA:QAB1CD2EF3", parsed.dedupeId)
        assertEquals("JOHN DOE", parsed.payerName)
        assertEquals("0712345678", parsed.payerPhone)
        assertEquals("ACC-42", parsed.accountNumber)
    }

    @Test fun otherMessagesHaveNoAmountAndHashIds() {
        val parsed = MpesaParser.parse("MPESA", "Your M-PESA balance is Ksh500.00", 1_000L)
        assertFalse(parsed.isPayment)
        assertNull(parsed.amountCents)
        assertNull(parsed.transactionCode)
        // Non-payments get an "SMS:" id built from 64 hex digits. Sender case and extra whitespace
        // in the body do not change the id, but a different timestamp does.
        assertTrue(parsed.dedupeId, parsed.dedupeId.matches(Regex("SMS:[0-9a-f]{64}")))
        assertEquals(parsed.dedupeId, MpesaParser.parse("mpesa", "  Your M-PESA\n\tbalance  is Ksh500.00 ", 1_000L).dedupeId)
        assertNotEquals(parsed.dedupeId, MpesaParser.parse("MPESA", "Your M-PESA balance is Ksh500.00", 2_000L).dedupeId)
    }
}
