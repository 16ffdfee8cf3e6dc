<h1><%= "Example" %></h1>
