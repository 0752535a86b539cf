package com.lorrolor.networking.models

/**
 * Empty backend response.
 */
class EmptyResponse
