package com.elsazo.app.core

/** Excepción propia para abortar una descarga. */
class DownloadCancelledException : Exception("descarga cancelada")
