package com.welrimex.app.nearby.mesh

/** Result of ingesting an inbound envelope at its destination. */
data class MeshIngest(val srcId: ByteArray, val innerType: Int, val inner: ByteArray)
