<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <xsl:message>Counting items
in the list</xsl:message>
    <count><xsl:value-of select="count(//item)"/></count>
  </xsl:template>
</xsl:stylesheet>
