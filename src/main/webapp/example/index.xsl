<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a jeuler document into HTML: each equation becomes the image that the servlet rendered
     for it, named and classed by its position among the document's equations. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:j="http://www.belvolin.com/jeuler" exclude-result-prefixes="j">
	<xsl:output method="html" encoding="utf-8"/>

	<!-- The file prefix in force: that of the given config, else the default -->
	<xsl:template name="prefix">
		<xsl:param name="config"/>
		<xsl:choose>
			<xsl:when test="$config"><xsl:value-of select="$config/@prefix"/></xsl:when>
			<xsl:otherwise>equations/index</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="/page">
		<html>
			<head>
				<title><xsl:value-of select="title"/></title>
				<link rel="stylesheet" type="text/css">
					<xsl:attribute name="href">
						<xsl:call-template name="prefix">
							<xsl:with-param name="config" select="(//j:config)[last()]"/>
						</xsl:call-template>
						<xsl:text>.css</xsl:text>
					</xsl:attribute>
				</link>
			</head>
			<body><xsl:apply-templates/></body>
		</html>
	</xsl:template>

	<xsl:template match="title"><h1><xsl:apply-templates/></h1></xsl:template>
	<xsl:template match="p"><p><xsl:apply-templates/></p></xsl:template>
	<xsl:template match="j:config"/>
	<xsl:template match="j:eqn"><div><xsl:call-template name="image"/></div></xsl:template>
	<xsl:template match="j:eqi"><xsl:call-template name="image"/></xsl:template>

	<xsl:template name="image">
		<xsl:variable name="number"
			select="format-number(count(preceding::j:eqn | preceding::j:eqi) + 1, '000')"/>
		<img class="j_{$number}" alt="{normalize-space()}">
			<xsl:attribute name="src">
				<xsl:call-template name="prefix">
					<xsl:with-param name="config" select="(preceding::j:config)[last()]"/>
				</xsl:call-template>
				<xsl:value-of select="concat('_', $number, '.png')"/>
			</xsl:attribute>
		</img>
	</xsl:template>
</xsl:stylesheet>
