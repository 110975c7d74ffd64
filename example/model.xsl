<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="title"/>
    <xsl:template match="/">
        <xsl:value-of select="$title"/>
        <xsl:text>:</xsl:text>
        <xsl:for-each select="/object/attributes/*">
            <xsl:text> </xsl:text>
            <xsl:value-of select="@name"/>
        </xsl:for-each>
        <xsl:text>&#10;</xsl:text>
    </xsl:template>
</xsl:stylesheet>
