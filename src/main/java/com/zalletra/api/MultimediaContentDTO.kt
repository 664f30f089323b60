/*
 * An empty type: it carries no fields, so parsed content is discarded.
 */
package com.zalletra.api

class MultimediaContentDTO
