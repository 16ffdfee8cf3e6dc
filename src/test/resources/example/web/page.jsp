<%@ page import="java.util.Date" pageEncoding="UTF-8" %>
<%@ include file="header.jsp" %>
<p>Now: <%= new Date() %></p>
<jsp:useBean id="bean" class="java.lang.StringBuilder"/>
