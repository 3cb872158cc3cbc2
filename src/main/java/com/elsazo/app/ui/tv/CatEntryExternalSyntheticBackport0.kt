package com.elsazo.app.ui.tv
