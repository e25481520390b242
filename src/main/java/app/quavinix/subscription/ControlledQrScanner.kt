package app.quavinix.subscription

import android.content.Context

import androidx.compose.runtime.Composable

import com.google.mlkit.vision.codescanner.GmsBarcodeScanner

// No controlled scanner is provided.
@Composable
fun rememberControlledQrScanner(context: Context): GmsBarcodeScanner? = null
