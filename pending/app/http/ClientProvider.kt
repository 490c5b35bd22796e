package app.http

import hp.a_2
import hp.d_2
import hp.m_2

// Shared instance built once, with the builder's flag switched on.
val client: a_2 = m_2.b(null, { builder: d_2 -> builder.d(true) }, 1, null)
