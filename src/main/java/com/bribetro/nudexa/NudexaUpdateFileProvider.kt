/*
 * Empty FileProvider subclass that gives this app its own provider class.
 */
package com.bribetro.nudexa

import androidx.core.content.FileProvider

class NudexaUpdateFileProvider : FileProvider()
