<%-- Placeholder for SetUserPreferredPrincipal.jsp, which this project does not hold. --%>
