/* Stand-in for React Native's ReleaseLevel, which no registry serves: the level this app uses. */
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}
